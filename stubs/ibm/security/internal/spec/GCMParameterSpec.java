package ibm.security.internal.spec;

// Stand-in for the vendor's GCM parameters with additional authenticated
// data; the JDK's GCMParameterSpec holds tag length and IV.
public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    public GCMParameterSpec(int tagBits, byte[] iv) {
        super(tagBits, iv);
    }

    public void setAAD(byte[] data, int offset, int len) {
        // not kept: the record layer's GCM path never runs
    }
}
