/*
 * STAND-IN, not part of the product: the SQL engine (the host that loads the adapter) is not in
 * this tree. This is its prepared-statement handle, passed to the session's getParameterMap; the
 * adapter reads nothing from it.
 */
package com.ellefen.cloud.adapter;

public class AdapterStatement
{
}
