/*
 * Declares the callbacks through which request results and notices reach the app, one method per
 * request kind. Every method except infoMsg carries an int id and an ApiError result, so an
 * implementation can match a reply to its request by id and check the result before trusting the
 * other arguments. Replies that return a value, such as a version string, a limit or a quota, pass
 * it before the result.
 */
package de.velravik.android.mti;

import androidx.annotation.Keep;

import de.velravik.android.mti.enums.ApiError;
import de.velravik.android.mti.enums.Info;

@Keep
public interface ApiListener {
  void initResult(final int id, final ApiError result);
  void onError(final int id, final String error, final ApiError result);
  /**
   * infoMsg has no id or result, so it is the one callback here not tied to a request.
   */
  void infoMsg(final Info type, final int index);
  void stopServerResult(final int id, final ApiError result);
  void findServerResult(final int id, final ApiError result);
  void getSettingsParameter(final int id, final String section, final String parameter, final String value, final ApiError result);
  void setSettingsParameter(final int id, final ApiError result);
  void sendTextResult(final int id, final ApiError result);
  void getApiVersionResult(final int id, final String version, final ApiError result);
  void getMapVersionResult(final int id, final String version, final ApiError result);
  void getMaptripVersionResult(final int id, final String version, final ApiError result);
  void customFunctionResult(final int id, final String function, final String attributes, final ApiError result);
  void isNetworkConnectionEnabledResult(final int id, final boolean enabled, final ApiError result);
  void enableNetworkConnectionsResult(final int id, final ApiError result);
  void setDataUsageMonthlyLimitResult(final int id, final ApiError result);
  void getDataUsageMonthlyLimitResult(final int id, final int limit, final ApiError result);
  void resetDataUsageMonthlyLimitResult(final int id, final ApiError result);
  void getDataUsageRemainingQuotaResult(final int id, final int quota, final ApiError result);
  void showServerResult(final int id, final ApiError result);
  void hideServerResult(final int id, final ApiError result);
  void showAppResult(final int id, final ApiError result);
}
