package com.welrinix.ifterminal;

import java.util.List;

import com.starmicronics.stario.PortInfo;

/**
 * Told by StarPrinterManager, on the UI thread, how each printer task ended.
 */
public interface StarPrinterListener {

    void printerOnline();

    void errorOccurred(String message);

    void printerConfigured(boolean success);

    /**
     * Receives the ports a printer search returned.
     */
    void foundPrinters(List<PortInfo> printers);

    void printComplete();
}
