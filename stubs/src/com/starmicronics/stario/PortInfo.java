// Stand-in for the Star printer SDK (StarIO): a printer that a search found.
package com.starmicronics.stario;

public class PortInfo {

    final String _portName;
    final String _macAddress;
    final String _modelName;

    PortInfo(String portName, String macAddress, String modelName) {
        _portName = portName;
        _macAddress = macAddress;
        _modelName = modelName;
    }

    public String getPortName() {
        return _portName;
    }

    public String getMacAddress() {
        return _macAddress;
    }

    public String getModelName() {
        return _modelName;
    }
}
