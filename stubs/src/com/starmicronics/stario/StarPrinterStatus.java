// Stand-in for the Star printer SDK (StarIO): a printer's status as its port reports it.
package com.starmicronics.stario;

public class StarPrinterStatus {

    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
}
