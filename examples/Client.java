/*
 * Command-line example that finds a management server locator in the RMI registry on localhost,
 * logs in to get a service locator, asks it for an XML management provider and runs each remaining
 * argument as a statement through queryDT, printing each result. Arguments are read by position:
 * args[0] is the registry port, args[1] to args[5] go to the login, args[6] names the service, and
 * statements start at args[7]. After the last statement the provider is released and the locator
 * is closed.
 */
import com.ca.BrightStor.DataModel.DataTable;
import com.ca.BrightStor.DataModel.SQLResult;
import com.ca.brightstor.arcserve.management.UserInfo;
import com.ca.brightstor.arcserve.management.exception.ManagementException;
import com.ca.brightstor.arcserve.management.server.ManagementServerLocator;
import com.ca.brightstor.arcserve.services.ObjectName;
import com.ca.brightstor.arcserve.services.ServiceLocator;
import com.ca.brightstor.arcserve.xmlmanagementprovider.IXMLManagementProvider;

import java.rmi.registry.LocateRegistry;
import java.util.Locale;

/**
 * Example client of the management service:
 * Client registryPort osName backendHost backendPort user password provider statement...
 */
public class Client
{
    public static void main(String[] args) throws Exception
    {
        ManagementServerLocator server = (ManagementServerLocator) LocateRegistry
            .getRegistry("localhost", Integer.parseInt(args[0])).lookup("ManagementServerLocator");
        ServiceLocator locator;
        try {
            // A refused login is reported and ends the program before any provider is requested.
            locator = server.login(args[1], args[2], args[3], new UserInfo(args[4], args[5]), Locale.getDefault());
        } catch (ManagementException ex) {
            System.out.println("login refused: " + ex.getMessage());
            return;
        }
        ObjectName name = new ObjectName("service=" + args[6]);
        IXMLManagementProvider provider = (IXMLManagementProvider) locator.requestServiceMBean(name);
        for (int a = 7; a < args.length; a++) {
            System.out.println("> " + args[a]);
            SQLResult result = provider.queryDT(args[a]);
            // A non-null error takes precedence over any value, and its code and message are
            // printed with it.
            if (result.getError() != null) {
                System.out.println("error " + result.getErrorCode() + ": " + result.getMessage() + ": " + result.getError());
            } else if (result.getValue() instanceof DataTable) {
                DataTable table = (DataTable) result.getValue();
                String line = "";
                // Prints a tab-separated header, then one line per row in column order, then the
                // row count. A table with no rows still prints its header and "0 row(s)".
                for (int j = 0; j < table.getColumns().getCount(); j++)
                    line += table.getColumns().getItem(j).getColumnName() + "\t";
                System.out.println(line);
                for (int i = 0; i < table.getRows().getCount(); i++) {
                    line = "";
                    for (int j = 0; j < table.getColumns().getCount(); j++)
                        line += table.getRows().getItem(i).getItem(j) + "\t";
                    System.out.println(line);
                }
                System.out.println(table.getRows().getCount() + " row(s)");
            } else {
                // A value that is not a table, such as a command's return value, is printed
                // through its toString.
                System.out.println(result.getValue());
            }
        }
        locator.releaseServiceMBean(name, provider);
        locator.close();
    }
}
