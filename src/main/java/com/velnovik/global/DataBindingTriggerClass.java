package com.velnovik.global;

// Empty placeholder class with no members.
public class DataBindingTriggerClass {
}
