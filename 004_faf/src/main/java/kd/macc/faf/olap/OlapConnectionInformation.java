/*
 * Holds OLAP server connection settings and fills them from a key/value map whose layout depends
 * on the data source type. BCM values are read as given, except a password with a known prefix,
 * which is decrypted. EPM username, password and serial are each AES-decrypted, and address stays
 * unset. toString masks the password and serial.
 */
package kd.macc.faf.olap;

import java.io.Serializable;
import java.util.Map;

import kd.bos.encrypt.EncrypterFactory;
import kd.macc.faf.enums.OlapFromServiceEnum;

public class OlapConnectionInformation implements Serializable{
	private static final long serialVersionUID = 16201323292368509L;

	private String address;
    private String username;
    private String password;
    private String connectSerial;
    
    public OlapConnectionInformation() {
    	
    }
    
    /**
     * A type other than BCM or EPM leaves every field null.
     */
    public OlapConnectionInformation(Map<String,String> srcMap,OlapFromServiceEnum dataSourceTypeEnum) {
    	if (OlapFromServiceEnum.BCM == dataSourceTypeEnum) {
    		initFromMap(srcMap);
    	}else if(OlapFromServiceEnum.EPM == dataSourceTypeEnum) {
    		initFromEpmMap(srcMap);
    	}
    }

    public final void initFromMap(Map<String,String> srcMap) {
    	this.address = srcMap.get("address");
    	this.username = srcMap.get("username");
    	this.password = srcMap.get("password");
    	// a prefixed password is stored AES-encrypted after the prefix
    	if(this.password != null && this.password.startsWith("OlapPwd_")) {
    		// 8 skips exactly the eight characters of the prefix checked above; a password without
    		// the prefix is used as stored.
    		String subPwd = this.password.substring(8);
    		this.password = EncrypterFactory.getAesEncrypter().decrypt(subPwd);
    	}
    	this.connectSerial = srcMap.get("connectSerial");
    }
    
    /**
     * All three values are decrypted, with no prefix check, and address is never set on this path.
     */
    public final void initFromEpmMap(Map<String, String> srcMap) {

    	this.username = EncrypterFactory.getAesEncrypter().decrypt(srcMap.get("username"));
    	this.password = EncrypterFactory.getAesEncrypter().decrypt(srcMap.get("password"));
    	this.connectSerial = EncrypterFactory.getAesEncrypter().decrypt(srcMap.get("connectSerial"));

	}
    
	@Override
	public String toString() {
		return "OlapConnectionInformation [address=" + address + ", username=" + username + ", password=******"
				+ ", connectSerial=******]";
	}

	public String getAddress() {
		return address;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}
	public String getConnectSerial() {
		return connectSerial;
	}
	public void setConnectSerial(String connectSerial) {
		this.connectSerial = connectSerial;
	}
    
}
