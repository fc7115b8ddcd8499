/*
 * One node in a tree of test suites and tests, labelled by a string or a file. Leaf tests hold
 * their own execute flag, state and time. Suites derive all three from their children recursively
 * and ignore their own fields when read. The parent link is weak, so a child never keeps its
 * parent alive. When the parent has been collected, getParent and getRoot stop there and
 * showInTree falls back to the full path.
 */
package cmg.tools.ffs.testsuit;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Description {
    public enum State {Unset,Success,Aborted, Failed, Failure, Ongoing};
    private final boolean suit;
    private WeakReference<Description> weakParent;
    private List<Description> children = new LinkedList<>();
    private final File file;
    private final String string;
    /**
     * For tests this is always set. Only a suite's derived value can be null, meaning mixed.
     */
    private Boolean toExecute = true;
    private State state = State.Unset;
    private long time;
    private Map<String,String> logfiles = null;

    public Description(File dir, boolean suit, Description parent) {
        this(null,dir,suit,parent);
    }

    public Description(String string, boolean suit, Description parent) {
        this(string,null,suit,parent);
    }

    public Description(String string, File dir, boolean suit, Description parent) {
        this.string = string;
        this.file = dir;
        this.suit = suit;
        weakParent = new WeakReference<>(parent);
    }

    public static Description createSuiteDescription(File dir, Description parent) {
        return new Description(dir,true,parent);
    }

    public static Description createSuiteDescription(String string, Description parent) {
        return new Description(string,true,parent);
    }

    public static Description createTestDescription(File dir, Description parent) {
        return new Description(dir,false, parent);
    }

    public List<Description> getChildren() {
        return children;
    }

    public void addChild(Description subSuit) {
        children.add(subSuit);
    }

    public boolean isSuite() {
        return suit;
    }

    @Override
    public String toString() {
        if (string != null) {
            return string;
        }
        if (file != null) {
            return file.getPath();
        }

        return super.toString();
    }

    /**
     * A file label is shown relative to the parent's path when it starts with it. For example,
     * parent /a/b and child /a/b/c show "/c" followed by the time. The check is a plain string
     * prefix.
     */
    public String showInTree() {
        String value = "";
        if (string != null) {
            value = string;
        } else if (file!= null) {
            String parentpath = getParentPath();
            String mypath = file.getPath();

            if (parentpath != null && mypath.startsWith(parentpath)) {
                value = mypath.substring(parentpath.length());
            } else {
                value = mypath;
            }
        }

        return value + " " + getTimeAsString();
    }

    private String getParentPath() {
        if (weakParent == null) {
            return null;
        }
        Description description = weakParent.get();
        if (description == null) {
            return null;
        }

        File parentFile = description.getFile();

        if (parentFile == null) {
            return null;
        }

        return parentFile.getPath();
    }

    public File getFile() {
        return file;
    }

    /**
     * Pushes the flag down to every leaf. A suite's own field is left alone because its value is
     * always derived.
     */
    public void setToExecute(boolean toExecute) {
        for (Description c : children) {
            c.setToExecute(toExecute);
        }
        if (!isSuite()) {
            this.toExecute = toExecute;
        }
    }

    /**
     * Returns true if every child is true and false if every child is false. Mixed children, or
     * any child that is null, give null. An empty suite sets both flags and so returns null.
     */
    public Boolean getToExecute() {
        if (isSuite()) {
            Boolean allTrue=true;
            Boolean allFalse=true;
            for (Description c : children) {
                Boolean cExec = c.getToExecute();
                if (cExec == null) {
                    allTrue = false;
                    allFalse = false;
                } else if (cExec) {
                    allFalse = false;
                } else {
                    allTrue = false;
                }
            }
            if (allTrue && ! allFalse) {
                return true;
            }
            if (!allTrue && allFalse) {
                return false;
            }

            return null;
        }
        return toExecute;
    }

    public void recursiveSetState(State state) {
        for (Description c : children) {
            c.recursiveSetState(state);
        }
        setState(state);
    }

    /**
     * Once a test holds a state other than Unset or Ongoing, only Unset can replace it. For
     * example, Success followed by Failed stays Success until a reset to Unset.
     */
    public void setState(State state) {
        if (state == State.Unset || this.state == State.Unset || this.state == State.Ongoing) {
            this.state = state;
        }
    }

    /**
     * A suite reports its last child's state, except that once a Failed or Failure child is seen
     * it sticks. Children Success, Failed, Success give Failed, while Success, Aborted give
     * Aborted. An empty suite gives Unset.
     */
    public State getState() {
        if (isSuite()) {
            State r = State.Unset;
            for (Description c : children) {
                State cState = c.getState();
                if (r != State.Failed && r != State.Failure) {
                    r = cState;
                }
            }

            return r;
        }
        return state;
    }

    /**
     * A suite matches only if every child matches, so an empty suite matches any state.
     */
    public boolean isState(State isState) {
        if (isSuite()) {
            for (Description c : children) {
                if (c.getState() != isState) {
                    return false;
                }
            }
            return true;
        }
        return state == isState;
    }

    public Description getParent() {
        return weakParent.get();
    }

    public void setParent(Description testSuit) {
        weakParent = new WeakReference<>(testSuit);
    }

    public void clearTime() {
        for (Description c : children) {
            c.clearTime();
        }
        this.time = 0;
    }

    public void setTime(long time) {
        this.time = time;
    }

    /**
     * A suite's time is the sum over its children; its own field is never read.
     */
    public long getTime() {
        long testtime = 0;
        if (isSuite()) {
            for (Description c : children) {
                testtime += c.getTime();
            }
        } else {
            testtime = time;
        }

        return testtime;
    }

    public String getTimeAsString() {
        long testtime = getTime();

        // Treats the stored time as nanoseconds. For example, 1,500,000,000 becomes "(1.50s)".
        double s = testtime / (1000.0*1000.0* 1000.0);

        DecimalFormat decimalFormat = new DecimalFormat("0.00");
        String formatted = decimalFormat.format(s);

        return "("+formatted+"s)";
    }

    public Description getRoot() {
        Description node = this;
        Description parent;
        while((parent = node.getParent()) != null) {
            node = parent;
        }
        return node;
    }

    public void setLogfiles(Map<String,String> logfiles) {
        this.logfiles  = logfiles;
    }

    public Map<String, String> getLogfiles() {
        return logfiles;
    }
    /**
     * Collects this node's log file values first, then each child's, depth first.
     */
    public List<String> recursiveGetLogfiles() {
        List<String> logs = new LinkedList<>();
        if (logfiles != null) {
            logs.addAll(logfiles.values());
        }

        for (Description c : children) {
            List<String> childLogs = c.recursiveGetLogfiles();
            logs.addAll(childLogs);
        }

        return logs;
    }
}
