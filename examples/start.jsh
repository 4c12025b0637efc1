// Does MATLAB's part: jshell plays MATLAB's command window.
// Creates an interface with the library's defaults and opens it so a phone
// can connect; then type calls on a, e.g. a.launchToast("hi", 1), and
// m.destroy() when done.
import com.lorvivia.MLCInterfaceManager.MLCInterfaceManager;
import com.lorvivia.MLCServer.MLCAndroidInterface;

MLCInterfaceManager m = new MLCInterfaceManager();
MLCAndroidInterface a = m.createInterface(MLCAndroidInterface.defaultServerName,
        MLCAndroidInterface.defaultPort, MLCAndroidInterface.defaultTimeout, 0);

// open(false) keeps the server listening after each timeout; wait a minute at most
for (int i = 0; i < 60 && a.open(false) != MLCAndroidInterface.CONNECTED; i++)
    System.out.println("Waiting for the phone on port " + MLCAndroidInterface.defaultPort + " ...");
System.out.println("Status " + a.getStatus() + ", app version " + a.getAppVersion()
        + ", client " + a.getClientName());
