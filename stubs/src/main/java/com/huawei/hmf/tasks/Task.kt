// Stand-in for Huawei's task type (com.huawei.hmf:tasks), not served here: a finished task, only
// the members the project calls.
package com.huawei.hmf.tasks

class Task<T>(private val value: T?, val exception: Exception?) {
    val isSuccessful get() = exception == null

    val result: T get() = value ?: throw IllegalStateException(exception)
}
