// Stand-in for the Android Gradle plugin (com.android.application and com.android.library), which
// is not served here: it adds only the android extension part that DuplicateFileTask reads.
import org.gradle.api.Plugin
import org.gradle.api.Project

class AndroidPluginStandIn implements Plugin<Project> {
    void apply(Project project) {
        project.extensions.add('android', [sourceSets: [main: [res: [source: ['src/main/res']]]]])
    }
}
