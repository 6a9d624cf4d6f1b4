// Stand-in (stubs/app_process, a program's own JVM only): LocalSocketAddress of the head unit's framework, a name
// in a local socket namespace; LocalSocket takes an abstract name as a socket file in $EVS_DEVICE.
package android.net;

public class LocalSocketAddress {
    public enum Namespace { ABSTRACT }

    final String name;

    public LocalSocketAddress(String name, Namespace namespace) {
        // The namespace is ignored here; Android keeps it and returns it from getNamespace.
        this.name = name;
    }
}
