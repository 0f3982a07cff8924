/*
 * Mutable short coordinate pair that loader and animator pool and reuse.
 */
package com.dorlavio.dict.ccstudent;

class StrokePoint {
    short posX;
    short posY;
}
