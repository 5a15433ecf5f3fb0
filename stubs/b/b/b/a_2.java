// Stand-in for the support library's permission check, which the code calls under this
// obfuscated name and no registry serves: it hands the check on to the platform.
package b.b.b;

import android.content.Context;
import android.os.Process;

public class a_2 {

	public static int a(Context context, String permission) {
		return context.checkPermission(permission, Process.myPid(), Process.myUid());
	}
}
