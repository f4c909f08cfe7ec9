// Stand-in for Unity LevelPlay mediation (com.unity3d.mediation.LevelPlayConfiguration).
package com.unity3d.mediation;

/** The configuration a successful init hands back; the app reads nothing from it. */
public class LevelPlayConfiguration {
}
