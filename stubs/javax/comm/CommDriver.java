// Stand-in for javax.comm.CommDriver of Sun's Java Communications API (served by no registry):
// only the member JavaCommDriver calls.
package javax.comm;

public interface CommDriver {
    void initialize();
}
