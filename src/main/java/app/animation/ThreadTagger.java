package app.animation;

/**
 * Labels the current thread with the job it works for (the tag shows in the thread's name, so
 * log lines and thread dumps tell the requests apart), and takes the label off again.
 */
public class ThreadTagger {

    private static final ThreadLocal<String> plainName = new ThreadLocal<>();

    public static void begin(String tag) {
        Thread thread = Thread.currentThread();
        if (plainName.get() == null) {
            plainName.set(thread.getName());
        }
        thread.setName(plainName.get() + " [" + tag + "]");
    }

    public static void end(String tag) {
        String name = plainName.get();
        if (name != null) {
            Thread.currentThread().setName(name);
            plainName.remove();
        }
    }
}
