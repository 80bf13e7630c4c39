// Stand-in for the Gradle command line, which is not served here: builds the project in the
// directory args[0] with Gradle's ProjectBuilder, applies its build.gradle and runs the actions of
// the task named args[1]. Exits 0 when the task ends, 1 with the message when it throws.
import org.gradle.testfixtures.ProjectBuilder

class GradleStandIn {
    static void main(String[] args) {
        def userHome = new File(System.getProperty('user.home'), '.gradle')
        def project = ProjectBuilder.builder().withProjectDir(new File(args[0])).withGradleUserHomeDir(userHome).build()
        try {
            project.apply(from: 'build.gradle')
            def task = project.tasks.getByName(args[1])
            task.actions.each { it.execute(task) }
        } catch (Exception e) {
            System.err.println("FAILURE: ${e.message}")
            System.exit(1)
        }
        System.exit(0)
    }
}
