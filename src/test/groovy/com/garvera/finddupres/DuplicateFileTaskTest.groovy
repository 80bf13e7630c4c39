/*
 * Tests the findDuplicateResources task from start to finish. Each test lays out files in a
 * temporary project and writes a build script. It then runs the task in a child JVM and checks the
 * combined output and the exit status. groups() turns the printed report into a map from MD5 key
 * to a set of file paths. Tests compare that map with md5() of the file contents and with the
 * paths that write() returned. Calls must go write, run, then groups, because groups reads the out
 * field that run sets.
 */
package com.garvera.finddupres

import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import java.security.MessageDigest

// Runs the task as the start command does, in a JVM of its own: Gradle logs to the stdout it first saw.
class DuplicateFileTaskTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder()
    String out
    int status

    String write(String path, String text) {
        def f = new File(dir.root, path)
        f.parentFile.mkdirs()
        f.text = text
        return f.path
    }

    /**
     * The system property opens is split on spaces into separate JVM arguments. The child exits 0
     * when the task finishes and 1 when it throws.
     */
    void run(String... lines) {
        write('build.gradle', lines.join('\n'))
        def java = "${System.getProperty('java.home')}/bin/java"
        def proc = [java, *System.getProperty('opens').split(' '), '-cp', System.getProperty('java.class.path'),
                    'GradleStandIn', dir.root.path, 'findDuplicateResources'].execute()
        def stdout = new StringBuilder(), stderr = new StringBuilder()
        // Reads both pipes while waiting, so a child with much output does not block on a full
        // buffer. Stdout comes first in out.
        proc.waitForProcessOutput(stdout, stderr)
        out = "$stdout$stderr"
        status = proc.exitValue()
    }

    /**
     * A group is the key line, one or more non-empty path lines, then a blank line. Sets make the
     * order of paths irrelevant.
     */
    Map<String, Set<String>> groups() {
        (out =~ /dups with key ([0-9A-F]{32})\n((?:.+\n)+)\n/).iterator().collectEntries {
            [it[1], it[2].readLines() as Set]
        }
    }

    /**
     * Uppercase hex matches the key format in the report. For example, md5('x') is the key for the
     * files that contain x.
     */
    static String md5(String text) {
        MessageDigest.getInstance('MD5').digest(text.bytes).encodeHex().toString().toUpperCase()
    }

    static final String APPLICATION = "apply plugin: 'com.android.application'"
    static final String PLUGIN = "apply plugin: 'com.garvera.finddupres'"

    @Test
    void applicationPrintsEachGroupOfIdenticalFiles() {
        def a = write('src/main/res/drawable/a.png', 'x')
        def b = write('src/main/res/drawable-hdpi/b.png', 'x')
        def c = write('src/main/res/values/c.xml', 'y')
        def d = write('src/main/res/values/d.xml', 'y')
        write('src/main/res/raw/unique.txt', 'z')
        run(APPLICATION, PLUGIN)
        assert status == 0
        assert groups() == [(md5('x')): [a, b] as Set, (md5('y')): [c, d] as Set]
        assert !out.contains('unique.txt')
    }

    @Test
    void noIdenticalFilesIsReported() {
        write('src/main/res/drawable/a.png', 'x')
        write('src/main/res/drawable/b.png', 'y')
        run(APPLICATION, PLUGIN)
        assert status == 0
        assert out.contains('no duplicate files found')
        assert groups().isEmpty()
    }

    @Test
    void libraryResDirsAreScannedAndOtherProjectsAreNot() {
        def a = write('res/a.png', 'x')
        def b = write('extra-res/b.png', 'x')
        run("apply plugin: 'com.android.library'", PLUGIN, "android.sourceSets.main.res.source = ['res', 'extra-res']")
        assert groups() == [(md5('x')): [a, b] as Set]

        // Files from the first run are still there, yet without an Android plugin none of them are
        // scanned.
        write('src/main/res/c.png', 'x')
        write('src/main/res/d.png', 'x')
        run(PLUGIN)
        assert out.contains('no duplicate files found')
    }

    @Test
    void abortOnDuplicateFailsOnlyWhenDuplicatesAreFound() {
        def a = write('src/main/res/a.png', 'x')
        def b = write('src/main/res/b.png', 'x')
        def abort = 'findDuplicateResources { abortOnDuplicate = true }'
        run(APPLICATION, PLUGIN, abort)
        assert status != 0
        assert groups() == [(md5('x')): [a, b] as Set]
        assert out.contains('duplicate resource files found')

        // With different contents there is no group left, so the abort does not fire.
        new File(b).text = 'y'
        run(APPLICATION, PLUGIN, abort)
        assert status == 0
        assert out.contains('no duplicate files found')
    }
}
