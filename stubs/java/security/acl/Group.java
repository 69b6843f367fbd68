// Stand-in for java.security.acl.Group, which the JDK dropped in Java 14 and Oak 1.4 still implements.
// Built into target/stubs and put on the boot class path (-Xbootclasspath/a:target/stubs).
package java.security.acl;

import java.security.Principal;
import java.util.Enumeration;

public interface Group extends Principal {
    boolean addMember(Principal user);

    boolean removeMember(Principal user);

    boolean isMember(Principal member);

    Enumeration<? extends Principal> members();
}
