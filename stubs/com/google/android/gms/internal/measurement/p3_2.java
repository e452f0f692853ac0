// Stand-in for the app measurement delegate that AppMeasurementBridge wraps: it records every call
// with its arguments, and answers each value-returning member with the answer given for it.
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class p3_2 {

    /**
     * Every call in order: the member's name followed by its arguments.
     */
    public final List<List<Object>> calls = new ArrayList<>();

    /**
     * What each value-returning member answers, by member name.
     */
    public final Map<String, Object> answers = new HashMap<>();

    private Object record(String member, Object... arguments) {
        List<Object> call = new ArrayList<>();
        call.add(member);
        call.addAll(Arrays.asList(arguments));
        calls.add(call);
        return answers.get(member);
    }

    public void r(String str, String str2, Bundle bundle) {
        record("r", str, str2, bundle);
    }

    public void t(String str, String str2, Bundle bundle) {
        record("t", str, str2, bundle);
    }

    public List u(String str, String str2) {
        return (List) record("u", str, str2);
    }

    public void s(Bundle bundle) {
        record("s", bundle);
    }

    public int e(String str) {
        return (Integer) record("e", str);
    }

    public void x(String str) {
        record("x", str);
    }

    public String b() {
        return (String) record("b");
    }

    public String a() {
        return (String) record("a");
    }

    public long B() {
        return (Long) record("B");
    }

    public String A() {
        return (String) record("A");
    }

    public String z() {
        return (String) record("z");
    }

    public Map c(String str, String str2, boolean z) {
        return (Map) record("c", str, str2, z);
    }

    public void w(String str) {
        record("w", str);
    }
}
