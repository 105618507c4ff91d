// Stand-in for the Star printer SDK (StarIO): one printer that is always online. A search finds
// it under every port prefix, and what is written to it is appended to the file that the system
// property star.printer.file names (by default star-printer.bin in the temporary folder).
package com.starmicronics.stario;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StarIOPort {

    static final String PRINTER_NAME = "StandInPrinter";
    static final String MODEL_NAME = "TSP143IIIU";

    final String _portName;

    StarIOPort(String portName) {
        _portName = portName;
    }

    public static File getOutputFile() {
        return new File(System.getProperty("star.printer.file",
                new File(System.getProperty("java.io.tmpdir"), "star-printer.bin").getPath()));
    }

    /**
     * This stub ignores portSettings and timeoutMillis, which the Star SDK uses to open the port.
     */
    public static StarIOPort getPort(String portName, String portSettings, int timeoutMillis) throws StarIOPortException {
        if (portName == null || !portName.endsWith(PRINTER_NAME)) {
            throw new StarIOPortException("Cannot open port " + portName);
        }
        return new StarIOPort(portName);
    }

    /**
     * This stub does nothing here; the Star SDK closes the port and frees it.
     */
    public static void releasePort(StarIOPort port) throws StarIOPortException {
    }

    public static List<PortInfo> searchPrinter(String target) throws StarIOPortException {
        List<PortInfo> printers = new ArrayList<PortInfo>();
        printers.add(new PortInfo(target + PRINTER_NAME, "00:11:62:00:00:01", MODEL_NAME));
        return printers;
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        return new StarPrinterStatus();
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return retreiveStatus();
    }

    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return retreiveStatus();
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        try (FileOutputStream out = new FileOutputStream(getOutputFile(), true)) {
            out.write(data, offset, size);
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }
}
