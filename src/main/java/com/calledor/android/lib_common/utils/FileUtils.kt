/*
 * File-system helpers for creating, measuring, renaming, deleting and reading paths, plus small
 * text-file storage under the app's internal files directory. Most methods wrap java.io.File and
 * report the outcome as a Boolean or an empty string. save, read and del append the given path
 * directly to the canonical path of context.filesDir, so it should start with a separator. read
 * finds what save wrote only when given that same path plus the file name. reNameFile relies on
 * deleteFile to clear the target name before renaming.
 */
package com.calledor.android.lib_common.utils

import android.content.Context
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

object FileUtils {
    /**
     * ***********************************************************************************
     * *** -- 检测指定路径是否存在 -- Start
     * ***********************************************************************************
     */
    fun fileIsExist(fileName: String): Boolean {
        val folder = File(fileName)
        // Returns true for any existing path, file or directory. Otherwise it creates the whole
        // directory chain and returns whether mkdirs succeeded.
        return if (folder.exists()) {
            true
        } else folder.mkdirs()//如果不存在就创建文件夹。
    }

    /**
     * 计算文件夹大小
     *
     * @param folder 文件夹路径
     * @return 文件夹大小，以字节为单位
     */
    fun getFolderSize(folder: File): Long {
        var size: Long = 0
        // A path that is not a directory, or whose listing is null, adds 0. Subdirectories are
        // summed recursively.
        if (folder.isDirectory) {
            val files: Array<File>? = folder.listFiles()
            if (files != null) {
                for (file in files) {
                    size += if (file.isFile) {
                        file.length()
                    } else {
                        getFolderSize(file)
                    }
                }
            }
        }
        return size
    }

    /**
     * 将文件大小转换为可读的字符串
     *
     * @param size 文件大小，以字节为单位
     * @return 表示大小的字符串，包含适当的单位缩写（如KB、MB、GB等）
     */
    fun formatFileSize(size: Long): String {
        // Zero and negative sizes return early because log10 is undefined for them.
        if (size <= 0) return "0 B"
        val units = arrayOf("B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB")
        var value = size.toDouble()
        // The unit is the whole number of 1024 powers. For 1536, log10(1536)/log10(1024) is about
        // 1.06, giving index 1, and 1536/1024 prints as "1.50 KB".
        val unitIndex = (Math.log10(value) / Math.log10(1024.toDouble())).toInt()
        value /= Math.pow(1024.toDouble(), unitIndex.toDouble())
        return String.format("%.2f %s", value, units[unitIndex])
    }

    fun isPathExists(path: String): Boolean {
        return try {
            val file = File(path)
            file.exists()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * Returns the new path on success. It returns an empty string when the source is missing, the
     * existing target cannot be deleted, or renameTo fails. newName is resolved in the source's
     * parent directory.
     */
    fun reNameFile(path: String?, newName: String): String {
        var newFilePath = ""
        val oldFile = File(path)
        if (!oldFile.exists()) {
            return newFilePath
        }
        //取得文件名。
        val oldName = oldFile.name
        LogUtil.d("原文件名称：$oldName")
        // The same name needs no rename, and the delete below would remove the file itself.
        if (oldName == newName) return oldFile.path
        //获取文件的根路径
        val rootFilePath = oldFile.parent
        LogUtil.d("根路径是：$rootFilePath${File.separator}$newName")
        //删除已经存在的目标文件
        if (deleteFile("$rootFilePath${File.separator}$newName")) {
            val newFile = File("$rootFilePath${File.separator}$newName")
            //重命名文件
            LogUtil.d("修改后文件名称是：${newFile.name}")
            if (oldFile.renameTo(newFile)) {
                LogUtil.d("修改成功!")
                newFilePath = newFile.path
            } else {
                LogUtil.d("修改失败")
            }
        }
        return newFilePath
    }

    /**
     * 根据路径删除指定的目录或文件，无论存在与否
     *
     * @param path 要删除的目录或文件
     * @return 删除成功返回 true，否则返回 false。
     */
    fun deleteFile(path: String): Boolean {
        val folder = File(path)
        // A missing path counts as success. File.delete removes only files and empty directories,
        // so a non-empty directory returns false.
        return if (folder.exists()) {
            folder.delete()
        } else true//如果文件不存在，默认为删除成功
    }

    /**
     * 清空指定路径下的文件和文件夹
     * @param path 路径
     */
    fun deletePathContents(path: String) {
        val folder = File(path)

        // Each child is deleted, then the folder itself, so the path no longer exists afterwards.
        // A missing path only prints a message.
        if (folder.exists()) {
            // 列出文件夹下的所有文件和文件夹
            val files = folder.listFiles()

            if (files != null) {
                for (file in files) {
                    if (file.isDirectory) {
                        // 如果是文件夹，递归删除文件夹下的所有文件和子文件夹
                        file.deleteRecursively()
                    } else {
                        // 如果是文件，直接删除
                        file.delete()
                    }
                }
            }
            // 删除文件夹本身
            folder.deleteRecursively()
        } else {
            println("路径不存在")
        }
    }

    /**
     * 获取路径中的最后一部分
     * @param path 路径
     */
    fun getLastPartOfPath(path: String): String {
        // Matches the last run of non-slash characters before the final extension.
        // "/a/b/photo.jpg" gives "photo", "x/archive.tar.gz" gives "archive.tar", and a path with
        // no dot at all gives "".
        val regex = "[^/]+(?=\\.[^.]+$)".toRegex()
        val matchResult: MatchResult? = regex.find(path)
        return matchResult?.value ?: ""
    }


    /**
     * 检测指定路径文件夹是否为空
     * @param folderPath 路径
     * @return 是否为空
     */
    fun isDirectoryEmpty(folderPath: String): Boolean {
        val folder = File(folderPath)

        // 检查文件夹是否存在
        if (!folder.exists() || !folder.isDirectory) {
            return true // 文件夹不存在或不是文件夹，将视为空文件夹
        }

        val files = folder.listFiles()

        // A null listing, which File.listFiles returns when the directory cannot be read, is also
        // treated as empty.
        return files == null || files.isEmpty()
    }


    /**
     * Creates the directory if needed and creates the file if missing, making it readable by all.
     * FileOutputStream then replaces the whole content. Returns true only after the write
     * completes. Only Error is caught, so an IOException reaches the caller.
     */
    fun save(context: Context, path: String, fileName: String, data: String): Boolean {
        var resultCode = false
        try {
            if (fileIsExist("${context.filesDir.canonicalPath}$path")) {
                val f = File("${context.filesDir.canonicalPath}$path", fileName)
                if (!f.exists()) {
                    f.createNewFile()
                    f.setReadable(true, false)
                }

                BufferedWriter(OutputStreamWriter(FileOutputStream(f))).use {
                    it.write(data)
                }
                resultCode = true
            }
        } catch (error: Error) {
        }
        return resultCode
    }


    /**
     * Returns null when the file is missing. Otherwise lines are joined without their line breaks,
     * so a file holding lines a and b reads back as "ab".
     */
    fun read(context: Context, path: String): String? {
        val filePath = "${context.filesDir.canonicalPath}${path}"
        val data = StringBuilder()
        val f = File(filePath)
        var result: String? = null
        if (f.exists()) {
            var fis: FileInputStream? = null
            var br: BufferedReader? = null
            try {
                fis = FileInputStream(f)
                br = BufferedReader(InputStreamReader(fis))
                br.use { reader ->
                    reader.forEachLine {
                        data.append(it)
                    }
                }
                result = data.toString()
            } catch (error: Error) {
            } finally {
                fis?.close()
                br?.close()
            }
        }
        return result
    }

    /**
     * Only regular files are deleted. A missing path returns true and a directory returns false.
     */
    fun del(context: Context, path: String): Boolean {
        val filePath = "${context.filesDir.canonicalPath}$path"
        val file = File(filePath)
        return if (file.exists()) {
            if (file.isFile) file.delete() else false
        } else {
            true
        }
    }


    /***********************************************************************************
     *** -- 检测指定路径是否存在 -- End
     ***********************************************************************************/
}
