// Stand-in for the host platform: encrypts and decrypts texts such as stored passwords.
package kd.bos.encrypt;

public interface Encrypter {
    String encrypt(String plain);

    String decrypt(String cipher);
}
