/*
 * Converts between display names and filter instances in both directions, with the filterNames
 * array as the shared key. The name at index n is the one getFilterByName tests in its nth branch
 * and the one getFilterName returns for the matching class. Names match case-sensitively, and each
 * lookup builds a new filter. Adding a filter means adding its name here and a branch in both
 * methods at the same index.
 */
package com.melsatra.android.gpuimage.extra.impl;

import android.content.Context;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageSketchFilter;
import com.melsatra.android.gpuimage.GPUImageSobelEdgeDetection;

public class FilterNameUtils {

    /**
     * Indexes 0 to 4 are the beautify types, so BeautifyTypeFilter.getType() doubles as an index
     * into this array.
     */
    private static final String[] filterNames = new String[]{
            "Beautify1", "Beautify2", "Beautify3", "Beautify4", "Beautify5",
            "Earlybird", "Hudson", "Inkwell", "Rise", "Sierra",
            "Sutro", "Walden", "XproII", "1977", "Amaro",
            "Brannan", "Hefe", "Lomofi", "LordKel", "Nashville",
            "Toaster", "Valencia", "Sketch", "SobelEdge"
    };

    /**
     * Returns null for a null or unrecognised name. Each match constructs a new filter, so
     * multi-input filters queue their drawables during construction, and the caller owns the
     * result.
     */
    public static GPUImageFilter getFilterByName(Context context, String name){
        GPUImageFilter result = null;
        if (name == null){
            return null;
        } else if (name.equals(filterNames[0])){
            // Beautify1 to Beautify5 map to types 0 to 4; for example, "Beautify3" builds
            // BeautifyTypeFilter(context, 2).
            result = new BeautifyTypeFilter(context, 0);
        } else if (name.equals(filterNames[1])){
            result = new BeautifyTypeFilter(context, 1);
        } else if (name.equals(filterNames[2])){
            result = new BeautifyTypeFilter(context, 2);
        } else if (name.equals(filterNames[3])){
            result = new BeautifyTypeFilter(context, 3);
        } else if (name.equals(filterNames[4])){
            result = new BeautifyTypeFilter(context, 4);
        } else if (name.equals(filterNames[5])){
            result = new FWEarlybirdFilter(context);
        } else if (name.equals(filterNames[6])){
            result = new FWHudsonFilter(context);
        } else if (name.equals(filterNames[7])){
            result = new FWInkwellFilter(context);
        } else if (name.equals(filterNames[8])){
            result = new FWRiseFilter(context);
        } else if (name.equals(filterNames[9])){
            result = new FWSierraFilter(context);
        } else if (name.equals(filterNames[10])){
            result = new FWSutroFilter(context);
        } else if (name.equals(filterNames[11])){
            result = new FWWaldenFilter(context);
        } else if (name.equals(filterNames[12])){
            result = new FWXproIIFilter(context);
        } else if (name.equals(filterNames[13])){
            result = new FW1977Filter(context);
        } else if (name.equals(filterNames[14])){
            result = new FWAmaroFilter(context);
        } else if (name.equals(filterNames[15])){
            result = new FWBrannanFilter(context);
        } else if (name.equals(filterNames[16])){
            result = new FWHefeFilter(context);
        } else if (name.equals(filterNames[17])){
            result = new FWLomofiFilter(context);
        } else if (name.equals(filterNames[18])){
            result = new FWLordKelvinFilter(context);
        } else if (name.equals(filterNames[19])){
            result = new FWNashvilleFilter(context);
        } else if (name.equals(filterNames[20])){
            result = new FWToasterFilter(context);
        } else if (name.equals(filterNames[21])){
            result = new FWValenciaFilter(context);
        } else if (name.equals(filterNames[22])){
            // The last two need no Context and use no-argument constructors.
            result = new GPUImageSketchFilter();
        } else if (name.equals(filterNames[23])){
            result = new GPUImageSobelEdgeDetection();
        }
        return result;
    }

    /**
     * Reverse lookup by exact class: getClass().equals does not match subclasses, so a subclass of
     * a listed filter, or any unlisted filter, yields null. A null filter throws
     * NullPointerException at the first getClass call.
     */
    public static String getFilterName(GPUImageFilter filter) {
        String result = null;
        if (filter.getClass().equals(BeautifyTypeFilter.class)) {
            // The beautify name comes from the stored type; for example, type 2 gives
            // filterNames[2], "Beautify3", the same name getFilterByName used to build it.
            result = filterNames[((BeautifyTypeFilter) filter).getType()];
        } else if (filter.getClass().equals(FWEarlybirdFilter.class)) {
            result = filterNames[5];
        } else if (filter.getClass().equals(FWHudsonFilter.class)) {
            result = filterNames[6];
        } else if (filter.getClass().equals(FWInkwellFilter.class)) {
            result = filterNames[7];
        } else if (filter.getClass().equals(FWRiseFilter.class)) {
            result = filterNames[8];
        } else if (filter.getClass().equals(FWSierraFilter.class)) {
            result = filterNames[9];
        } else if (filter.getClass().equals(FWSutroFilter.class)) {
            result = filterNames[10];
        } else if (filter.getClass().equals(FWWaldenFilter.class)) {
            result = filterNames[11];
        } else if (filter.getClass().equals(FWXproIIFilter.class)) {
            result = filterNames[12];
        } else if (filter.getClass().equals(FW1977Filter.class)) {
            result = filterNames[13];
        } else if (filter.getClass().equals(FWAmaroFilter.class)) {
            result = filterNames[14];
        } else if (filter.getClass().equals(FWBrannanFilter.class)) {
            result = filterNames[15];
        } else if (filter.getClass().equals(FWHefeFilter.class)) {
            result = filterNames[16];
        } else if (filter.getClass().equals(FWLomofiFilter.class)) {
            result = filterNames[17];
        } else if (filter.getClass().equals(FWLordKelvinFilter.class)) {
            result = filterNames[18];
        } else if (filter.getClass().equals(FWNashvilleFilter.class)) {
            result = filterNames[19];
        } else if (filter.getClass().equals(FWToasterFilter.class)) {
            result = filterNames[20];
        } else if (filter.getClass().equals(FWValenciaFilter.class)) {
            result = filterNames[21];
        } else if (filter.getClass().equals(GPUImageSketchFilter.class)) {
            result = filterNames[22];
        } else if (filter.getClass().equals(GPUImageSobelEdgeDetection.class)) {
            result = filterNames[23];
        }
        return result;
    }
}
