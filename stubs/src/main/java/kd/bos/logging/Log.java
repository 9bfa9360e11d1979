// Stand-in for the Kingdee Cosmic platform: a logger (messages may hold {} placeholders).
package kd.bos.logging;

public interface Log {

    boolean isInfoEnabled();

    boolean isDebugEnabled();

    void debug(String message);

    void debug(String message, Object... args);

    void info(String message);

    void info(String message, Throwable t);

    void info(String message, Object... args);

    void warn(String message);

    void warn(String message, Throwable t);

    void warn(String message, Object... args);

    void error(String message);

    void error(Throwable t);

    void error(String message, Throwable t);

    void error(String message, Object... args);
}
