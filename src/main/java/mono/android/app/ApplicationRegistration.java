/*
 * Registers two application classes with the Mono Android runtime, pairing each managed type name
 * with its Java class and that class's method table.
 */
package mono.android.app;

public class ApplicationRegistration {

	public static void registerApplications ()
	{

		mono.android.Runtime.register ("RVFCompanion.Droid.RVFApplication, RVFCompanion.Droid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				crc6494218325911e82dc.RVFApplication.class, crc6494218325911e82dc.RVFApplication.__md_methods);
		mono.android.Runtime.register ("Com.Belteria.Common.Droid.CommonApplication, Belteria.Common.Droid, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null",
				commonapp.CommonApplication.class, commonapp.CommonApplication.__md_methods);

	}
}
