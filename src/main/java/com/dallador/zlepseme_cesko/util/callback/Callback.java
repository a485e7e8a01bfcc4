/*
 * Generic single-method callback taking a type and data and returning R.
 */
package com.dallador.zlepseme_cesko.util.callback;

public interface Callback<TYPE, DATA, R>
{
    R onCall(TYPE type, DATA data);
}
