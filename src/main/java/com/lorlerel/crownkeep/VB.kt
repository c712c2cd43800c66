/*
 * Appends coloured primitives and prebuilt vertex data to one libGDX MeshPartBuilder, placing each
 * piece with a translation-plus-rotation matrix. Each primitive call first sets the builder's
 * colour and vertex transform and then calls a libGDX shape builder, so the placement from one
 * call never carries into the next. ckm() instead clears the builder transform and transforms
 * positions and normals itself, mapping the source triangle indices onto the vertices it adds.
 */
package com.lorlerel.crownkeep

import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.g3d.utils.MeshPartBuilder
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.BoxShapeBuilder
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.ConeShapeBuilder
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.CylinderShapeBuilder
import com.badlogic.gdx.graphics.g3d.utils.shapebuilders.SphereShapeBuilder
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3

/**
 * libGDX şekil oluşturucularını ([BoxShapeBuilder] / [CylinderShapeBuilder]
 * / [ConeShapeBuilder] / [SphereShapeBuilder]) konum + dönme vertex dönüşümü ve renk ile
 * çağıran ince bir sarıcı. Dönmeler derece cinsinden Y, X, Z sırasıyla uygulanır.
 */
class VB(val mpb: MeshPartBuilder) {

    /**
     * Scratch objects reused by every call to avoid allocation; their contents are meaningful only
     * during the current call.
     */
    private val transform = Matrix4()
    private val tempVertex = Vector3()
    private val tempNormal = Vector3()
    private val tempColor = Color()

    /**
     * Composes T·Ry·Rx·Rz, so each vertex is rotated about Z, then X, then Y, and is then
     * translated; zero angles skip their rotate. The Number parameters accept Int or Float and are
     * converted with toFloat().
     */
    private fun at(x: Number, y: Number, z: Number, ry: Number, rx: Number, rz: Number) {
        transform.setToTranslation(x.toFloat(), y.toFloat(), z.toFloat())
        if (ry.toFloat() != 0f) transform.rotate(Vector3.Y, ry.toFloat())
        if (rx.toFloat() != 0f) transform.rotate(Vector3.X, rx.toFloat())
        if (rz.toFloat() != 0f) transform.rotate(Vector3.Z, rz.toFloat())
        mpb.setVertexTransform(transform)
    }

    fun box(c: Color, x: Number, y: Number, z: Number,
            w: Number, h: Number, d: Number,
            ry: Number = 0f, rx: Number = 0f, rz: Number = 0f) {
        mpb.setColor(c)
        at(x, y, z, ry, rx, rz)
        // w, h and d are the full box extents, centred on the transformed origin.
        BoxShapeBuilder.build(mpb, w.toFloat(), h.toFloat(), d.toFloat())
    }

    fun cyl(c: Color, x: Number, y: Number, z: Number,
            w: Number, h: Number, d: Number, div: Int = 8,
            ry: Number = 0f, rx: Number = 0f, rz: Number = 0f) {
        mpb.setColor(c)
        at(x, y, z, ry, rx, rz)
        // div is the number of segments around the rim; the default of 8 gives an octagonal
        // cylinder.
        CylinderShapeBuilder.build(mpb, w.toFloat(), h.toFloat(), d.toFloat(), div)
    }

    fun cone(c: Color, x: Number, y: Number, z: Number,
             w: Number, h: Number, d: Number, div: Int = 8,
             ry: Number = 0f, rx: Number = 0f, rz: Number = 0f) {
        mpb.setColor(c)
        at(x, y, z, ry, rx, rz)
        ConeShapeBuilder.build(mpb, w.toFloat(), h.toFloat(), d.toFloat(), div)
    }

    /** Hazır model verisini ([Ckm.Data]) öteleme + yaw + ölçekle dönüştürüp vertex olarak
     * ekler; üçgen indeksleri eklenen vertexlere eşlenir. */
    fun ckm(d: Ckm.Data, x: Number, y: Number, z: Number,
            yaw: Number = 0f, scale: Number = 1f, sy: Number = scale) {
        // Vertexler burada elle dönüştürüldüğü için parça dönüşümü kapatılır.
        mpb.setVertexTransform(null)
        // The matrix is T·Ry·S with S = (scale, sy, scale); sy defaults to scale, so only an
        // explicit sy stretches the model vertically.
        transform.setToTranslation(x.toFloat(), y.toFloat(), z.toFloat())
            .rotate(Vector3.Y, yaw.toFloat()).scale(scale.toFloat(), sy.toFloat(), scale.toFloat())
        // Maps each source vertex number to the index the builder returns, because builder indices
        // continue after any vertices already in the part.
        val map = ShortArray(d.nv)
        for (i in 0 until d.nv) {
            tempVertex.set(d.pos[i * 3], d.pos[i * 3 + 1], d.pos[i * 3 + 2]).mul(transform)
            // rot() applies the matrix's 3x3 part, including scale, so nor() restores unit length;
            // with scale 2, every normal would otherwise come out doubled.
            tempNormal.set(d.nor[i * 3], d.nor[i * 3 + 1], d.nor[i * 3 + 2]).rot(transform).nor()
            // col holds one packed RGBA8888 int per vertex.
            Color.rgba8888ToColor(tempColor, d.col[i])
            map[i] = mpb.vertex(tempVertex, tempNormal, tempColor, null)
        }
        var k = 0
        // idx is read three entries at a time, so its size must be a multiple of 3.
        while (k < d.idx.size) {
            // The mask reads each short as unsigned, so source indices 32768..65535 stay valid
            // instead of turning negative.
            mpb.triangle(map[d.idx[k].toInt() and 0xFFFF],
                         map[d.idx[k + 1].toInt() and 0xFFFF],
                         map[d.idx[k + 2].toInt() and 0xFFFF])
            k += 3
        }
    }

    fun sphere(c: Color, x: Number, y: Number, z: Number,
               w: Number, h: Number, d: Number, du: Int = 8, dv: Int = 6,
               ry: Number = 0f, rx: Number = 0f, rz: Number = 0f) {
        mpb.setColor(c)
        at(x, y, z, ry, rx, rz)
        // du and dv are the horizontal and vertical segment counts.
        SphereShapeBuilder.build(mpb, w.toFloat(), h.toFloat(), d.toFloat(), du, dv)
    }

}
