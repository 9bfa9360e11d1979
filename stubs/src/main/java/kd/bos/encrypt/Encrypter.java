// Stand-in for the Kingdee Cosmic platform: a reversible encrypter of configuration secrets.
package kd.bos.encrypt;

public interface Encrypter {

    String encrypt(String plain);

    String decrypt(String encrypted);
}
