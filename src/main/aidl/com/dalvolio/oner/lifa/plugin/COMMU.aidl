package com.dalvolio.oner.lifa.plugin;

/** The gate link that ConnectionService serves; methods in its stub's order. */
interface COMMU {
    void sendPriorized_noDB(String adress, String toSend, int plugin_id, int flag_no_answer, int dbid, in Map oPtions);
    void sendPriorized(int dbid);
    void sendEmergency(String adress);
    boolean checkInternetConnection();
    void closeSocket(String address);
    void sendSMS(String number, String text);
    int getdBm();
    int getStrgth();
    void signalNewMessage(String address);
    void signalAnswered(String address);
}
