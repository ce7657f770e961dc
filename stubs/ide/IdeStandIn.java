/*
 * Stand-in for the IDE that the plug-in launches headless (the IDE is a host program and is not
 * rebuilt). It reads the arguments the plug-in passes, creates the workspace's .metadata as the
 * IDE does, posts to the plug-in's mailbox, for exit code 0, what it did and to which file, and
 * exits with 0.
 */
import com.st.stm32cube.ide.common.services.mx.rcp.rmi.IMailBox;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.rmi.registry.LocateRegistry;

public class IdeStandIn {

	public static void main(final String[] args) throws Exception {
		String data = null;
		int rmiServerPort = 0;
		String action = null;
		String cubeScratchFile = null;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "-data":
				data = args[++i];
				break;
			case "-rmiServerPort":
				rmiServerPort = Integer.parseInt(args[++i]);
				break;
			case "-projectGenerate":
				action = "generated";
				break;
			case "-projectUpdate":
				action = "updated";
				break;
			case "-cubeScratchFile":
				cubeScratchFile = args[++i];
				break;
			default:
				break;
			}
		}
		Files.createDirectories(Paths.get(data, ".metadata"));
		if (rmiServerPort != 0) {
			final IMailBox mailBox = (IMailBox) LocateRegistry
					.getRegistry(InetAddress.getLoopbackAddress().getHostAddress(), rmiServerPort).lookup(IMailBox.NAME);
			mailBox.setMessage(0, new IMailBox.Message(IMailBox.Message.Severity.INFO, "Project " + action + " from " + cubeScratchFile));
		}
		System.exit(0);
	}
}
