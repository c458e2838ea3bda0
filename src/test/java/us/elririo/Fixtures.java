package us.elririo;

import org.robolectric.RuntimeEnvironment;

import us.elririo.model.FamilyModel;
import us.elririo.model.MemberModel;
import us.elririo.system.API;

/** A family signed up on the stand-in server through the app's own API, for the tests to start from. */
public class Fixtures {

    public static final String PASSWORD = "secret";
    private static int sCount;

    public final String email;
    public final FamilyModel family;

    /** Signs up a family with a child "Kid" and a parent "Mom" under a fresh e-mail. */
    public Fixtures() throws Exception {
        email = "family" + (++sCount) + "-" + System.nanoTime() + "@example.com";
        FamilyModel f = new FamilyModel();
        f.setEmail(email);
        f.setPassword(PASSWORD);
        f.setName("Smiths");
        member(f, "0", "Kid", MemberModel.MemberType.CHILD, "111111");
        member(f, "1", "Mom", MemberModel.MemberType.PARENT, "222222");
        family = API.signup(app(), f);
    }

    public static AlertUs app() {
        return (AlertUs) RuntimeEnvironment.getApplication();
    }

    /** The member of the given name in the app's family. */
    public static MemberModel member(String name) {
        for (MemberModel m : app().getFamily().getMembers()) {
            if (name.equals(m.getName())) return m;
        }
        return null;
    }

    /** Logs the family in and then the named member, as the login screens do. */
    public MemberModel loginAs(String name) throws Exception {
        API.login(app(), email, PASSWORD);
        MemberModel m = member(name);
        API.loginMember(app(), m);
        app().setMember(m);
        return m;
    }

    private static void member(FamilyModel f, String id, String name, MemberModel.MemberType type, String phone) {
        MemberModel m = new MemberModel(f);
        m.setId(id);
        m.setName(name);
        m.setType(type);
        m.setPhonePrefix("44");
        m.setPhoneNumber(phone);
        f.addMember(m);
    }
}
