package com.lzpf.pick;

// The binder the two keep-alive services hand each other when they bind.
interface IMyAidlInterface {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat,
            double aDouble, String aString);
}
