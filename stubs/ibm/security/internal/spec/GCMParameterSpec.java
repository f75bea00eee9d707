package ibm.security.internal.spec;

// Stand-in for the vendor's GCM parameters with additional authenticated
// data; the JDK's GCMParameterSpec holds tag length and IV.
public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    private byte[] aad;

    public GCMParameterSpec(int tagBits, byte[] iv) {
        super(tagBits, iv);
    }

    public void setAAD(byte[] data, int offset, int len) {
        aad = java.util.Arrays.copyOfRange(data, offset, offset + len);
    }
}
