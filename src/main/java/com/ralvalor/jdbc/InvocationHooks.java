/*
 * One call that ManagedDataSource makes, bracketed by hooks: onBefore runs first, then invoke,
 * and onAfter always follows.
 */
package com.ralvalor.jdbc;

interface InvocationHooks<T> {

    void onBefore();

    T invoke() throws Exception;

    void onAfter();
}
