package com.mivorio.dev936288.app1073611;

/** Navigation between the dashboard and its screens. */
public class NavigationState {
    public static boolean active;
    public static int counter;
}
