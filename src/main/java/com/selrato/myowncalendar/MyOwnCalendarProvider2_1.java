/*
 * Adds no members; everything is inherited unchanged from MyOwnCalendarProvider.
 */
package com.selrato.myowncalendar;

public class MyOwnCalendarProvider2_1 extends MyOwnCalendarProvider {

}
