// Stand-in for the IDTech uniMag reader SDK: the callbacks a reader makes to its app.
package IDTech.MSR.uniMag;

import IDTech.MSR.XMLManager.StructConfigParameters;

public interface uniMagReaderMsg {

    void onReceiveMsgAutoConfigProgress(int percent);

    void onReceiveMsgAutoConfigProgress(int percent, double result, String profileName);

    void onReceiveMsgAutoConfigCompleted(StructConfigParameters profile);

    void onReceiveMsgToConnect();

    void onReceiveMsgConnected();

    void onReceiveMsgDisconnected();

    void onReceiveMsgSDCardDFailed(String message);

    void onReceiveMsgTimeout(String message);

    void onReceiveMsgToSwipeCard();

    void onReceiveMsgCardData(byte flagOfCardData, byte[] cardData);

    void onReceiveMsgFailureInfo(int index, String message);

    void onReceiveMsgCommandResult(int commandID, byte[] cmdReturn);

    void onReceiveMsgProcessingCardData();

    void onReceiveMsgToCalibrateReader();

    boolean getUserGrant(int type, String message);
}
