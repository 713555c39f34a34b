// Scope for formula expressions, evaluated by JsonControl after numeral.js. The app calls no
// function of its own here: it binds each dependency (numbers by lower-cased field name, dates as
// Date objects) and evaluates the lower-cased expression, so names defined here must be lower case.
