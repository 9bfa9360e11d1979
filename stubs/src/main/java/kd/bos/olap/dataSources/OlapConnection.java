// Stand-in for the Kingdee Cosmic platform: a connection to an OLAP server (connection string, user, open state).
package kd.bos.olap.dataSources;

import java.io.Serializable;

public class OlapConnection implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String connectionString;
    private String userName;
    private String password;
    private boolean open;

    public OlapConnection(String connectionString) {
        this.connectionString = connectionString;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Open and Close only flip a flag and never contact a server, whereas the platform's
     * connection really connects to the OLAP server.
     */
    public void Open() {
        open = true;
    }

    public void Close() {
        open = false;
    }

    public boolean isClosed() {
        return !open;
    }
}
