/*
 * Names of the preference file, stored consent flag and intent extras read by the activity.
 */
@file:JvmName("AdvertisingActivityKt")

package com.ma.advertisingactivity

const val ADV_ACTIVITY_SP_NAME = "ADV_SP_NAME"
const val GDPR_STATUS = "ADV_SP_NAME"
const val GAME_INTENT_EXTRAS = "GAME_INTENT_KEY"
const val LOADER_TYPE_EXTRAS = "LOADER_TYPE_KEY"
const val UAL_INTENT_KEY = "UAL_INTENT_KEY"
