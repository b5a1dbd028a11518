package io.flutter.view;

/** Stand-in for a Flutter engine locale text attribute; no job here calls it. */
public class j_2 extends l_2 {
    public String d;
}
