/*
 * Adds no members; everything is inherited unchanged from MyOwnCalendarProvider.
 */
package com.selrato.myowncalendar;

public class MyOwnCalendarProvider3_2 extends MyOwnCalendarProvider {

}
