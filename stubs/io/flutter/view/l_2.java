package io.flutter.view;

/** Stand-in for a Flutter engine text attribute (range and type); no job here calls it. */
public class l_2 {
    public int a;
    public int b;
    public Enum<?> c;
}
