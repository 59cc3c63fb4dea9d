package com.dalvolio.oner.lifa.plugin;

parcelable SendObject;
