/*
 * Scans directories for files whose names match regular expressions and builds a tree of
 * Description suites that mirrors the folder layout. It then runs each leaf as an FFSTestBase test
 * and reports progress through a RunNotifier. refreshRoot and run both take runLock with tryLock,
 * so a rescan during a run throws and a second run returns false instead of waiting. abort sets a
 * volatile flag that is checked before each test and forwards to the test currently running.
 */
package cmg.tools.ffs.testsuit;

import java.io.File;
import java.io.FileFilter;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class RecursiveRunner {
    private Description rootDescription;
    private volatile boolean aborted = false;
    private String[] filePatterns;
    private String[] directorys;
    private boolean doNotFlattenSingelChildes = true;
    private boolean removeLogsOnSuccess = true;
    private ReentrantLock runLock = new ReentrantLock();
    private Map<String, String> overrideProperties;
    private String logPath;
    private FFSTestBase testInstance;


    public RecursiveRunner(String[] dirs) {
        // The default pattern must match the whole file name, because String.matches is anchored:
        // "logintest.xml" matches, but "LoginTest.xml" does not, since the match is
        // case-sensitive.
        this.filePatterns = new String[] { ".*test\\.xml" };
        this.directorys = dirs;
        refreshRoot();
    }
    

    /**
     * Scans the all directories and refreshes the test suite.
     * Must called if the test directories change and the files should be rescanned.
     * @return this runner
     */
    public RecursiveRunner refreshRoot() {
        // tryLock is used so the call fails at once while run holds the lock, rather than blocking
        // until the run ends.
        if (!runLock.tryLock()) {
            throw new RuntimeException("Runner is busy.");
        }
        try {
            this.rootDescription = getRootDescription(directorys, filePatterns);            
        } finally {
            runLock.unlock();
        }
        return this;
    }

    private Description getRootDescription(String[] directorys, String[] filePatterns)  {
        // A synthetic root named "Testing" with no parent; run iterates its children and never
        // treats the root itself as a test.
        Description testSuit = Description.createSuiteDescription("Testing", null);
        for (String dirName : directorys) {
            File dir = new File(dirName);
            recursiveAddTestCases(testSuit, dir, filePatterns);
        }
        return testSuit;
    }

    private void recursiveAddTestCases(Description testSuit, File dir, String[] filePatterns) {
        // Directories recurse and matching files become leaves; a path that is neither, such as a
        // missing directory in dirs, throws and aborts the whole scan.
        if (dir.isDirectory()) {
            FileFilter filter = new PatternFileFilter(filePatterns);
            File[] listFiles = dir.listFiles(filter);
            // An empty directory, or one with no matching files or subdirectories, produces no
            // suite at all.
            if (listFiles.length > 0) {
                Description subSuit = Description.createSuiteDescription(dir, testSuit);
                for (File file : listFiles) {
                    recursiveAddTestCases(subSuit, file, filePatterns);
                }
                // A directory whose subdirectories all turned out empty yields a childless suite,
                // which is dropped here, so empty branches never appear in the tree.
                if (!subSuit.getChildren().isEmpty()) {
                    // When flattening is allowed and the suite has exactly one child, that child
                    // is moved up and the suite is discarded. For example, a folder holding only
                    // "a-test.xml" puts that test directly under the parent. Its parent link is
                    // reset to match its new owner.
                    if (!doNotFlattenSingelChildes && subSuit.getChildren().size() <= 1) {
                        Description loneChild = subSuit.getChildren().remove(0);
                        loneChild.setParent(testSuit);
                        testSuit.addChild(loneChild);
                    } else {
                        testSuit.addChild(subSuit);
                    }
                }
            }
        } else if (dir.isFile()) {
            Description testDescription = Description.createTestDescription(dir, testSuit);
            testSuit.addChild(testDescription);
        } else {
            throw new RuntimeException("Can not open: " + dir);
        }
    }

    private final class PatternFileFilter implements FileFilter {
        private final String[] filePatterns;
        public PatternFileFilter(String[] filePatterns) {
            this.filePatterns = filePatterns;
        }
        @Override
        public boolean accept(File pathname) {
            // Directories are always accepted so the recursion can descend into them; the patterns
            // are applied only to file names, and any one pattern is enough.
            if (pathname.isDirectory()) {
                return true;
            }
            for (String p : filePatterns) {
                String name = pathname.getName();
                if (name.matches(p)) {
                    return true;
                }
            }
            return false;
        }
    }

    public Description getRoot() {
        return rootDescription;
    }
    
    /**
     * This is the same lock that run and refreshRoot try to take, so a caller holding it makes
     * both of them fail fast.
     */
    public ReentrantLock getRunLock() {
        return runLock;
    }

    /**
     * Starts the test suit.
     */
    public boolean run(RunNotifier notifier) {
        // Returns false immediately if a run or rescan holds the lock, and true once every test
        // has been visited, even if the run was aborted.
        if (runLock.tryLock()) {
            try {
                // The flag is reset at the start, so an abort from an earlier run does not skip
                // the tests of this one.
                aborted = false;
                for (Description testDescription : rootDescription.getChildren()) {
                    runTests(notifier, testDescription);
                }
            } finally {
                runLock.unlock();
            }
            return true;
        }
        return false;
    }

    private void runTests(RunNotifier notifier, Description testDescription) {
        recursiveRunTests(notifier, testDescription);
    }

    private void recursiveRunTests(RunNotifier notifier, Description node)  {
        // Depth-first traversal in child order; only leaves are executed.
        if (node.isSuite()) {
            for (Description child : node.getChildren()) {
                recursiveRunTests(notifier, child);
            }
        } else {
            executeTest(notifier, node);
            // afterTest is called even for tests that were skipped or aborted, but it only acts on
            // tests in the Success state.
            afterTest(notifier, node);
        }
    }

    private void afterTest(RunNotifier notifier, Description node) {
        // Log files are removed only for passing tests, so failing tests keep theirs. Each entry
        // is dropped from the map even when deletion fails, because the result of delete is
        // ignored.
        if (isRemoveLogsOnSuccess() && node.getState() == Description.State.Success) {
            Map<String, String> logfiles = node.getLogfiles();
            if (logfiles != null) {
                for (Iterator<Map.Entry<String, String>> it = logfiles.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<String, String> next = it.next();
                    File file = new File(next.getValue());
                    if (file.exists()) {
                        @SuppressWarnings("unused")
                        boolean delete = file.delete();
                    }
                    it.remove();
                }
            }
        }
    }

    

    private void executeTest(RunNotifier notifier, Description description) {
        // A test not marked for execution is skipped silently: it fires no events and its time and
        // log files are left unchanged.
        if (!description.getToExecute()) {
            return;
        }
        // After abort, every remaining test is reported as aborted without being started.
        if (aborted) {
            notifier.fireTestAborted(description);
            return;
        }
        // Cleared before construction so that abort never reaches the previous test, and so that
        // no log files are read if construction throws.
        testInstance = null;
        long nanoTime = System.nanoTime();
        try {
            notifier.fireTestStarted(description);
            String path = description.getFile().getPath();
            testInstance = new FFSTestBase();
            testInstance.overrideVariableWithProperties(overrideProperties);
            testInstance.setLogPath(logPath);
            testInstance.setLogPrefix(path+"-", "[/|\\\\]", 2, ".");
            testInstance.assertOk(path);
        } catch (AssertionFailed e) {
            notifier.fireTestAssumptionFailed(new Failure(description, e));
        } catch (Throwable e) {
            notifier.fireTestFailure(new Failure(description, e));
        } finally {
            notifier.fireTestFinished(description);
        }
        // The elapsed time also includes the time the listeners spend handling the started,
        // failure and finished events.
        long diff = System.nanoTime() - nanoTime;
        // A test that failed to be created has no log files.
        Map<String, String> logfiles = null == testInstance ? null : testInstance.getLogfiles();
        description.setLogfiles(logfiles);
        description.setTime(diff);
        // Listeners receive the description again, now carrying its time and log files.
        notifier.updateDescription(description);
    }

    public void abort() {
        // The flag is set before forwarding, so the test running now is interrupted and the later
        // ones are reported as aborted.
        this.aborted = true;
        if (testInstance != null) {
            testInstance.abort();
        }
    }

    public void setRemoveLogsOnSuccess(boolean removeLogsOnSuccess) {
        this.removeLogsOnSuccess = removeLogsOnSuccess;
    }

    public boolean isRemoveLogsOnSuccess() {
        return removeLogsOnSuccess;
    }

    public void setOverrideProperties(Map<String, String> overrideProperties) {
        this.overrideProperties = overrideProperties;
    }

    public String getLogPath() {
        return logPath;
    }

    public void setLogPath(String logPath) {
        this.logPath = logPath;
    }

}
