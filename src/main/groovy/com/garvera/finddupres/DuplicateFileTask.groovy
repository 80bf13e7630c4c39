/*
 * Finds Gradle Android resource files with identical content by hashing each file with MD5. The
 * task action gathers the main res source directories and walks them recursively into a map from
 * file to hex digest. It then regroups that map by digest, keeps groups of two or more files, and
 * prints each group.
 */
package com.garvera.finddupres

import org.gradle.api.DefaultTask
import org.gradle.api.GradleException
import org.gradle.api.tasks.TaskAction

import java.security.MessageDigest

class DuplicateFileTask extends DefaultTask {
    boolean abortOnDuplicate
    /**
     * Lookup table indexed by a nibble value from 0 to 15.
     */
    def HEX_ARRAY = "0123456789ABCDEF".toCharArray()

    @TaskAction
    def printFiles() {
        def resDirFiles = gatherResDirs()
        def map = computeFileMD5Rec(resDirFiles)
        def dups = findDuplicates(map)
        if (dups.size() > 0) {
            logger.quiet("quiet warning", new GradleException("aha"))
        } else {
            logger.quiet("no duplicate files found")
        }
        dups.each {
            key, set ->
                println("dups with key $key")
                set.each {
                    file ->
                        println(file)
                }
                println('')
        }
        if (abortOnDuplicate && dups.size() > 0) {
            throw new GradleException('duplicate resource files found')
        }
    }

    List<File> gatherResDirs() {
        List<File> files = new ArrayList<>()
        // The resource directories are read only when an Android application or library plugin is
        // applied; otherwise the list stays empty and nothing is reported.
        if (project.pluginManager.hasPlugin('com.android.application') ||
                project.pluginManager.hasPlugin('com.android.library')) {
            def resDirs = project.android.sourceSets.main.res.source
            if (resDirs != null) {
                resDirs.each {
                    files.add(project.file(it))
                }
            }
        }
        return files
    }

    /**
     * Inverts file-to-digest into digest-to-files; if a.png and b.png share a digest they land in
     * one set, which survives the final filter, while single-file groups are dropped.
     */
    Map<String, Set<File>> findDuplicates(Map<File, String> map) {
        Map<String, Set<File>> dups = new HashMap<>()
        map.each {
            f, md ->
                def fs = dups.get(md)
                if (fs == null) {
                    fs = new HashSet<File>()
                    dups.put(md, fs)
                }
                fs.add(f)
        }

        return dups.findAll {
            key, fs -> fs.size() > 1
        }
    }

    // also support list of files
    Object computeFileMD5Rec(List<File> files) {
        def res = new HashMap()
        if (files != null) {
            files.each {
                res.putAll(computeFileMD5Rec(it))
            }
        }
        return res
    }

    /**
     * A regular file yields a one-entry map, a directory yields the merged maps of its children,
     * and null yields an empty map.
     */
    Object computeFileMD5Rec(File file) {
        def res = new HashMap()
        if (file == null) {
            return res
        }

        if (file.isFile()) {
            def md5 = fileMD5(file)
            res.put(file, md5)
            return res
        }

        def files = file.listFiles()
        files.each {
            res.putAll(computeFileMD5Rec(it))
        }
        res
    }

    Object fileMD5(File file) {
        if (file == null || !file.isFile()) {
            return ""
        }
        MessageDigest digest = MessageDigest.getInstance("MD5")
        byte[] data = readBytes(file)
        digest.update(data)
        byte[] out = digest.digest()
        return toHex(out)
    }

    /**
     * Each byte becomes two uppercase hex characters, high nibble first; 0x0A gives "0A" and -1
     * gives "FF".
     */
    Object toHex(byte... data) {
        char[] hexChars = new char[data.length * 2]
        for (int j = 0; j < data.length; j++) {
            // Masking turns the signed byte into 0 to 255, so the shift below cannot carry sign
            // bits into the index.
            int v = data[j] & 0xFF
            hexChars[j * 2] = HEX_ARRAY[v >>> 4]
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F]
        }
        return new String(hexChars)
    }

    Object readBytes(File file) {
        // The buffer is sized to the whole file length, narrowed to int.
        byte[] data = new byte[(int) file.length()]
        def input = null
        try {
            input = new BufferedInputStream(new FileInputStream(file))
            input.read(data)
        } finally {
            if (input != null)
                input.close()
        }
        return data
    }
}
