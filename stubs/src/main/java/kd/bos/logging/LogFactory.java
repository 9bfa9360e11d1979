// Stand-in for the Kingdee Cosmic platform: hands out loggers backed by java.util.logging.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public final class LogFactory {

    /** One line a record on stderr: level, logger name, message (and the stack trace, if any). */
    private static final Handler HANDLER = new ConsoleHandler();

    static {
        HANDLER.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord r) {
                StringBuilder sb = new StringBuilder();
                sb.append('[').append(r.getLevel().getName()).append("] ").append(r.getLoggerName()).append(": ")
                        .append(r.getMessage()).append(System.lineSeparator());
                if (r.getThrown() != null) {
                    StringWriter sw = new StringWriter();
                    r.getThrown().printStackTrace(new PrintWriter(sw));
                    sb.append(sw);
                }
                return sb.toString();
            }
        });
    }

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return getLog(clazz.getName());
    }

    public static Log getLog(String name) {
        Logger logger = Logger.getLogger(name);
        synchronized (HANDLER) {
            if (logger.getUseParentHandlers()) {
                logger.setUseParentHandlers(false);
                logger.addHandler(HANDLER);
            }
        }
        return new JulLog(logger);
    }

    private static final class JulLog implements Log {

        private final Logger logger;

        JulLog(Logger logger) {
            this.logger = logger;
        }

        /**
         * Info is mapped to FINE, the same level as debug. Under java.util.logging's default INFO
         * level, isInfoEnabled is therefore false and info lines are dropped together with debug
         * ones, while the platform keeps info and debug as separate levels.
         */
        @Override
        public boolean isInfoEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isLoggable(Level.FINE);
        }

        @Override
        public void debug(String message) {
            logger.log(Level.FINE, message);
        }

        @Override
        public void debug(String message, Object... args) {
            write(Level.FINE, message, args);
        }

        @Override
        public void info(String message) {
            logger.log(Level.FINE, message);
        }

        @Override
        public void info(String message, Throwable t) {
            logger.log(Level.FINE, message, t);
        }

        @Override
        public void info(String message, Object... args) {
            write(Level.FINE, message, args);
        }

        @Override
        public void warn(String message) {
            logger.log(Level.WARNING, message);
        }

        @Override
        public void warn(String message, Throwable t) {
            logger.log(Level.WARNING, message, t);
        }

        @Override
        public void warn(String message, Object... args) {
            write(Level.WARNING, message, args);
        }

        @Override
        public void error(String message) {
            logger.log(Level.SEVERE, message);
        }

        @Override
        public void error(Throwable t) {
            logger.log(Level.SEVERE, String.valueOf(t), t);
        }

        @Override
        public void error(String message, Throwable t) {
            logger.log(Level.SEVERE, message, t);
        }

        @Override
        public void error(String message, Object... args) {
            write(Level.SEVERE, message, args);
        }

        private void write(Level level, String message, Object[] args) {
            if (!logger.isLoggable(level)) {
                return;
            }
            Throwable thrown = null;
            StringBuilder sb = new StringBuilder();
            int argIndex = 0;
            int pos = 0;
            String text = String.valueOf(message);
            while (pos < text.length()) {
                int at = text.indexOf("{}", pos);
                if (at < 0 || args == null || argIndex >= args.length) {
                    sb.append(text, pos, text.length());
                    break;
                }
                sb.append(text, pos, at).append(args[argIndex++]);
                pos = at + 2;
            }
            if (args != null && argIndex < args.length && args[args.length - 1] instanceof Throwable) {
                thrown = (Throwable) args[args.length - 1];
            }
            logger.log(level, sb.toString(), thrown);
        }
    }
}
