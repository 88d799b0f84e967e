/*
 * Plugs this app's classes into AlarmAppImpl: the constructor assigns the settings activity, the
 * full-screen alarm screen, the UI receiver class and the CustomAlarms instance.
 */
package com.selrato.myowncalendar;

import com.selrato.alarm.app.AlarmAppImpl;
import com.selrato.myowncalendar.alarm.CustomAlarmAlertFullScreen;
import com.selrato.myowncalendar.alarm.CustomAlarms;
import com.selrato.myowncalendar.alarm.CustomUIReceiver;

public class MyOwnClockAppImpl extends AlarmAppImpl {
    public MyOwnClockAppImpl() {
        sActivityClass = SettingFragmentActivity.class;
        sAlartScreenClass = CustomAlarmAlertFullScreen.class;
        sAlartUIReceiverClass = CustomUIReceiver.class;
        sAlarmsInstance = CustomAlarms.getInstance();
    }

}
