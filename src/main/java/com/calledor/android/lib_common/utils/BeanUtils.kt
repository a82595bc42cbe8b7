/*
 * Null and emptiness checks, a list index check and deep copying through Java serialization.
 * isEmpty is the base test that isNEmpty and isNotAllEmpty build on, and containIndex uses
 * isNotAllEmpty before comparing bounds. Both copy methods write the value to an in-memory byte
 * stream and read it back, so every object reachable from it must be Serializable, and failures
 * end in a null result.
 */
package com.calledor.android.lib_common.utils

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

object BeanUtils {

    inline fun isNotAllEmpty(obj: Any?): Boolean = !isNEmpty(obj)
    inline fun isNEmpty(obj: Any?): Boolean = (null == obj) || isEmpty(obj)
    /**
     * Null counts as empty. Only CharSequence, Collection, Map and object arrays are measured, so
     * a primitive array such as IntArray, or any other type, gives false.
     */
    inline fun isEmpty(obj: Any?): Boolean = obj?.run {
        when (this) {
            is CharSequence -> length == 0
            is Collection<*> -> size == 0
            is Map<*, *> -> size == 0
            is Array<*> -> size == 0
            else -> false
        }
    } ?: true


    fun containIndex(list: List<*>?, position: Int): Boolean {
        // For a list of size 3, positions 0 to 2 give true, while 3, -1, a null list or an empty
        // list give false.
        return isNotAllEmpty(list) && position < (list?.size ?: 0) && position >= 0
    }

    /**
     * 深度克隆一个对象
     */
    fun <T : Serializable> deepClone(obj: T): T? {
        var tempObject: Serializable? = null
        try {
            // 将对象写到流里
            val byteArrayOutputStream = ByteArrayOutputStream()
            val objectOutputStream = ObjectOutputStream(byteArrayOutputStream)
            objectOutputStream.writeObject(obj)
            objectOutputStream.close()

            // 从流里读出来
            val byteArrayInputStream = ByteArrayInputStream(byteArrayOutputStream.toByteArray())
            val objectInputStream = ObjectInputStream(byteArrayInputStream)
            tempObject = objectInputStream.readObject() as Serializable?
            objectInputStream.close()
        } catch (e: Exception) {
            // Any exception, such as NotSerializableException from a field that is not
            // Serializable, is printed and null is returned.
            e.printStackTrace()
        }
        return tempObject as T?
    }

    fun <T> deepCopy(src: List<T>?): List<T?>? {
        // Null and empty input both return null, not an empty list.
        if (src.isNullOrEmpty()) {
            return null
        }
        try {
            val byteOut = ByteArrayOutputStream()
            val out = ObjectOutputStream(byteOut)
            out.writeObject(src)
            val byteIn = ByteArrayInputStream(byteOut.toByteArray())
            val `in` = ObjectInputStream(byteIn)
            return `in`.readObject() as List<T>
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 判断对象是否不为空
     */
    inline fun isNotNull(obj: Any?): Boolean {
        return obj != null
    }

    /**
     * 判断对象是否为空
     */
    inline fun isNull(obj: Any?): Boolean {
        return obj == null
    }
}
