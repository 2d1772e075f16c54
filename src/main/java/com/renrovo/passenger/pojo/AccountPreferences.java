/*
 * Holds no fields or methods, so its instances carry no state.
 */
package com.renrovo.passenger.pojo;

public class AccountPreferences
{
}
