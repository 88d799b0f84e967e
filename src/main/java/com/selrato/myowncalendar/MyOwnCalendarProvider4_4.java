/*
 * Adds no members; everything is inherited unchanged from MyOwnCalendarProvider.
 */
package com.selrato.myowncalendar;

public class MyOwnCalendarProvider4_4 extends MyOwnCalendarProvider {

}
