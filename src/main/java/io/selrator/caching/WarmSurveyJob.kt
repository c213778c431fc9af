/*
 * Fetches a survey from the bdsurvey-fetch edge function and caches the response, but only when no
 * cached copy exists. Failures are logged as warnings and never reach the caller.
 */
package io.selrator.caching

import android.util.Log

import io.selrator.managers.ApiClient

import org.json.JSONObject

internal suspend fun SelraTorCaching.warmSurveyJob(
    surveyId: String,
    net: ApiClient,
    apiKey: String
) {
    try {
        // Checking the cache first skips the network request entirely on a hit.
        if (getCachedSurvey(surveyId) == null) {
            val surveyBody = JSONObject().apply {
                put("survey_id", surveyId)
                put("api_key", apiKey)
            }
            val surveyResponse = net.edgeFunctionPost("bdsurvey-fetch", surveyBody)
            cacheSurvey(surveyId, surveyResponse)
            log("Warmed survey: $surveyId")
        } else {
            log("Survey already cached: $surveyId")
        }
    } catch (e: Exception) {
        Log.w(SelraTorCaching.TAG, "Failed to warm survey $surveyId", e)
    }
}
