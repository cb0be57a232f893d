package app.messages;

import com.lornevex.android.apps.lifering.AppConstants;

/**
 * The settings the map view reads; LocationInit holds them.
 */
public interface BaseConfig {

    int getNavigationMode();

    AppConstants.LogLevel2 getLogLevel();
}
