/*
 * Stand-in for the configurator program that loads the plug-in (a host program, not rebuilt): it
 * does the host's part and no more. Run it as
 *   java -cp target/mx-jar-core.jar example/Host.java <verb> [args]
 */
import com.st.stm32cube.ide.common.services.mx.jar.core.mx.plugin.PlugIn;

public class Host {

	public static void main(final String[] args) throws Exception {
		final PlugIn plugIn = new PlugIn();
		switch (args.length > 0 ? args[0] : "") {
		case "generate":
			report(plugIn, plugIn.doGenerate(args[1], isSanityCheckMode(args)));
			break;
		case "update":
			report(plugIn, plugIn.doUpdate(args[1], isSanityCheckMode(args)));
			break;
		case "install":
			report(plugIn, plugIn.doInstall());
			break;
		case "uninstall":
			report(plugIn, plugIn.doUnInstall());
			break;
		case "target":
			System.out.println(plugIn.isTargetSupported(args[1]));
			break;
		case "language":
			System.out.println(plugIn.isLanguageSupported(null, args[1], args[2]));
			break;
		case "compiler":
			System.out.println(plugIn.isCompilerSupported(null, args[1], null));
			break;
		case "output":
			System.out.println(plugIn.getOutputDirectory(null, Boolean.parseBoolean(args[1]), args.length > 2 ? args[2] : null));
			break;
		case "jvm":
			System.out.println(plugIn.isJvmSupported());
			break;
		default:
			System.out.println("verbs: generate FILE [sanity] | update FILE [sanity] | install | uninstall"
					+ " | target ID | language LANG VERSION | compiler NAME | output UNDER_ROOT [REPO] | jvm");
			System.exit(2);
		}
		// The mailbox's RMI registry would keep the JVM running.
		System.exit(0);
	}

	private static boolean isSanityCheckMode(final String[] args) {
		return args.length > 2 && "sanity".equals(args[2]);
	}

	private static void report(final PlugIn plugIn, final int returnCode) {
		System.out.println(returnCode);
		System.out.println(plugIn.getMessage(returnCode));
	}
}
