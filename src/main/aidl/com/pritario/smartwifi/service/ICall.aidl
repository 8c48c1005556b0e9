package com.pritario.smartwifi.service;

import com.pritario.smartwifi.service.ICallback;

interface ICall {
    String onService(int msg);
    void registerCallback(ICallback cb);
    void unregisterCallback(ICallback cb);
    int testAdd(int val1, int val2);
    int sendMessage(int msg);
}
