package flipstub;

/**
 * Starts everything the app needs from stubs/: the app's own service (FlipServiceStub) on the port given on the
 * command line, and the outside stand-ins (OutsideServices) on ports 80 and 443 (or the second and third
 * arguments). Run it with -Djdk.net.hosts.file=stubs/hosts from the project's root.
 */
public class StubMain
{
	public static void main(String[] args) throws Exception
	{
		if (args.length < 1)
		{
			System.err.println("usage: flipstub.StubMain <service port> [<http port> <https port>]");
			System.exit(2);
		}
		int port = Integer.parseInt(args[0]);
		int httpPort = args.length > 2 ? Integer.parseInt(args[1]) : 80;
		int httpsPort = args.length > 2 ? Integer.parseInt(args[2]) : 443;
		FlipServiceStub service = FlipServiceStub.start(port);
		OutsideServices outside = OutsideServices.start(httpPort, httpsPort);
		System.out.println("Service stand-in: server URL (SOAP) " + service.getSoapUrl() + ", REST URL " + service.getRestUrl());
		System.out.println("Outside stand-ins (hosts in stubs/hosts): ports " + outside.httpPort() + " (http) and " + outside.httpsPort() + " (https)");
	}
}
