/*
 * Two package-visible integer defaults: maxValue Integer.MAX_VALUE, initialLimit 2.
 */
package com.ellefen.cloud.adapter;

public class SettingsDefaults
{

    static String revision = "$Revision: #1 $";
    int maxValue = Integer.MAX_VALUE;
    int initialLimit = 2;

}
