/*
 * Each tested screen is subclassed so that getPackageName reports NAME, which sends otherwise
 * unchanged activities down their non-release branches. PermissionsTest installs a package under
 * NAME so the package manager can resolve it.
 */
package e.client;

/**
 * The app's screens as they run in a build whose application id is not the release one (the
 * branches X2App.IsX2Package decides). Only getPackageName differs.
 */
final class OtherPackage {
	/**
	 * The tests also expect this name in the package: URIs of the settings intents.
	 */
	static final String NAME = "com.example.terminal";

	private OtherPackage() {
	}

	public static class Splash extends SplashActivity {
		@Override
		public String getPackageName() {
			return NAME;
		}
	}

	public static class Permissions extends PermissionsActivity {
		@Override
		public String getPackageName() {
			return NAME;
		}
	}

	public static class About extends AboutActivity {
		@Override
		public String getPackageName() {
			return NAME;
		}
	}

	public static class Preferences extends PreferencesActivity {
		@Override
		public String getPackageName() {
			return NAME;
		}
	}

	public static class Session extends EClientActivity {
		@Override
		public String getPackageName() {
			return NAME;
		}
	}
}
